package com.seltavel.cloud.converter;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * org.json 기반 mapping 지원 객체.<br/>
 * <p>
 * 기본적으로 Converter는 POJO 객체임을 가정한다.<br/>
 * 기본 Primitive 데이터 형식 등 JSON 지원 데이터 타입에 대해 JAVA 형태로 변환 지원.
 * </p>
 * <p>
 * <strong>주의!!!</strong><br/>
 * 숫자와 문자열을 지원하도록 최초 설계된 JSONParser류의 Parser들은<br/>
 * 대부분의 경우 해당 데이터 타입에 특화된 메소드를 제공하지 않는다.
 * </p>
 */
public class JsonMapper
{
	/**
	 * 배열 필드의 원소용 변환기를 생성한다.
	 *
	 * @param field target field
	 * @return element converter, or null if not annotated
	 */
	public static TypeConverter getElementConverter(final Field field)
	{
		// A new converter is built on every call. The class needs a public no-args constructor,
		// because getConstructor finds only public ones. Failures are rethrown as
		// RuntimeException.
		return Optional.ofNullable(field.getAnnotation(JsonElementConverter.class))
			.map(JsonElementConverter::value)
			.map((converterClass) ->
			{
				try
				{
					return converterClass.getConstructor().newInstance();
				}
				catch (final NoSuchMethodException nsmEx)
				{
					final String message = String.format("No-args constructor for class [%s] does not exist.", converterClass.getName());
					throw new RuntimeException(message, nsmEx);
				}
				catch (final IllegalAccessException | InstantiationException | InvocationTargetException instantiateEx)
				{
					final String message = String.format("Failed to instantiate [%s].", converterClass.getName());
					throw new RuntimeException(message, instantiateEx);
				}
			})
			.orElse(null);
	}

	/**
	 * 필드용 변환기를 생성한다.
	 *
	 * @param field target field
	 * @return field converter, or null if not annotated
	 */
	public static TypeConverter getFieldConverter(final Field field)
	{
		// Same instantiation rules as getElementConverter. A field converter replaces all
		// type-based handling for that field, both when reading and when writing.
		return Optional.ofNullable(field.getAnnotation(FieldConverter.class))
			.map(FieldConverter::value)
			.map((converterClass) ->
			{
				try
				{
					return converterClass.getConstructor().newInstance();
				}
				catch (final NoSuchMethodException nsmEx)
				{
					final String message = String.format("No-args constructor for class [%s] does not exist.", converterClass.getName());
					throw new RuntimeException(message, nsmEx);
				}
				catch (final IllegalAccessException | InstantiationException | InvocationTargetException instantiateEx)
				{
					final String message = String.format("Failed to instantiate [%s].", converterClass.getName());
					throw new RuntimeException(message, instantiateEx);
				}
			})
			.orElse(null);
	}

	/**
	 * Deserialize fields.
	 * 
	 * @param <T> user class
	 * @param jsonObject remote JSONObject
	 * @param contextClass target class
	 * @return deserialized T object
	 */
	@SuppressWarnings("unchecked")
	public <T> T fromJsonObject(final JSONObject jsonObject, final Class<T> contextClass)
	{
		/////////////////////////////////////////////////////////
		// clazz 생성하기
		/////////////////////////////////////////////////////////

		final T instance;
		// contextClass needs a public no-args constructor. Construction failures are rethrown as
		// RuntimeException.
		try
		{
			final Constructor constructor = contextClass.getConstructor();
			instance = (T) constructor.newInstance();
		}
		catch (final NoSuchMethodException nsmEx)
		{
			final String message = String.format("No-args constructor for class [%s] does not exist.", contextClass.getName());
			throw new RuntimeException(message, nsmEx);
		}
		catch (final IllegalAccessException | InstantiationException | InvocationTargetException instantiateEx)
		{
			final String message = String.format("Failed to instantiate [%s].", contextClass.getName());
			throw new RuntimeException(message, instantiateEx);
		}

		/////////////////////////////////////////////////////////////////////
		// 재귀적으로 필드를 갖고와서, 발견 즉시처리한다.
		/////////////////////////////////////////////////////////////////////
		this.collectFields(contextClass, Stream.empty())
			.forEach((nextField) ->
			{
				// Any JSON or access error on one field aborts the whole object.
				try
				{
					this.fillField(instance, jsonObject, nextField);
				}
				catch (final JSONException | IllegalAccessException jsonEx)
				{
					throw new RuntimeException(jsonEx);
				}
			});

		return instance;
	}

	/**
	 * Collect declared fields of the class and all of its superclasses.
	 *
	 * @param contextClass source class
	 * @param fieldsSupply special note is required.<br><br><strong>All fields declared in super class will be accumulated in this stream.</strong>
	 * @return collected fields
	 */
	public final Stream<Field> collectFields(final Class<?> contextClass, final Stream<Field> fieldsSupply)
	{
		/**
		 * SuperClass에 가면 자신이 선언한 Field만 받도록 하여, 꼬이는 일이 없도록 처리한다.
		 */
		final Stream<Field> automaticSupply = Stream.concat(Arrays.stream(contextClass.getDeclaredFields()), fieldsSupply);

		// At each step this class's declared fields are placed before those already gathered. The
		// final stream therefore lists the topmost superclass's fields first and the starting
		// class's own fields last. The returned stream can be consumed only once.
		final Class<?> superClass = contextClass.getSuperclass();
		// Recursion stops at Object, or at any type without a superclass.
		if (superClass == null)
		{
			// 더 이상 superClass가 없으면 누적된 필드를 반환한다.
			return automaticSupply;
		}

		return this.collectFields(superClass, automaticSupply);
	}

	/**
	 * Fill field of target object from json object.
	 * 
	 * @param targetObject target user object
	 * @param contextObject source json object
	 * @param contextField target field
	 * @throws JSONException JSONException
	 * @throws IllegalAccessException IllegalAccessException
	 */
	public final void fillField(final Object targetObject, final JSONObject contextObject, final Field contextField) throws JSONException, IllegalAccessException
	{
		////////////////////////////
		// 기본 정보 갖고오기
		////////////////////////////

		// 필드 타입 가져오기
		final Class<?> fieldType = contextField.getType();

		// 변환될 이름 가져오기 (예외없이 사용을 위해)
		final String jsonKey = Optional.ofNullable(contextField.getAnnotation(JsonName.class))
			.map(JsonName::value)
			.orElseGet(() ->
			{
				//////////////////////////////////////////
				// "json-name"은 field명과 동일하도록 유도!
				//////////////////////////////////////////
				return contextField.getName();
			});

		// 서버응답에 필드객체로부터 기대하는 정보가 포함되어 있는지 확인처리
		if (!contextObject.has(jsonKey) || contextObject.isNull(jsonKey))
		{
			/////////////////////////////////
			// 서버응답내에 해당 key가 없는 경우
			/////////////////////////////////
			return;
		}

		// Keys that are absent or JSON null have already returned above, leaving the field at its
		// constructor value.
		final TypeConverter fieldConverter = getFieldConverter(contextField);

		// 인증서 유효기간은 서울 시간 기준이므로 시스템 시간대로 변환한다.
		try
		{
			// For these two keys the string is read as Seoul local time "yyyy-MM-dd HH:mm:ss" and
			// rewritten in place in the device's default zone. For example, 09:00:00 in Seoul
			// becomes 00:00:00 on a UTC device. The source JSONObject is changed, so filling twice
			// from the same object shifts the time twice.
			if (jsonKey.equals("cert_end_date") || jsonKey.equals("cert_start_date"))
			{
				// A non-string value or unparseable text throws here, and the catch below swallows
				// it, keeping the original value.
				final String certDate = (String) contextObject.get(jsonKey);
				final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
				final LocalDateTime kstDateTime = LocalDateTime.parse(certDate, formatter);

				final ZonedDateTime kstZonedDateTime = kstDateTime.atZone(ZoneId.of("Asia/Seoul"));
				// The hop through UTC keeps the same instant and does not change the result.
				final ZonedDateTime utcDateTime = kstZonedDateTime.withZoneSameInstant(ZoneId.of("UTC"));

				final String deviceDate = utcDateTime.withZoneSameInstant(ZoneId.systemDefault()).format(formatter);
				contextObject.put(jsonKey, deviceDate);
			}
		}
		catch (final Exception e)
		{
			// 변환에 실패하면 원래 값을 그대로 사용한다.
		}
		finally
		{
			/////////////////////////////////////////////////////////
			// 값 변환
			/////////////////////////////////////////////////////////
			final Object packedResult;

			// This block runs in finally, so the field is filled whether or not the date rewrite
			// succeeded. An annotated converter takes priority over the type rules and receives
			// the rewritten string.
			if (fieldConverter == null)
			{
				if (fieldType.equals(String.class))
				{
					packedResult = contextObject.getString(jsonKey);
				}
				else if (fieldType.isPrimitive() || Number.class.isAssignableFrom(fieldType) || fieldType.equals(Boolean.class) || fieldType.equals(Character.class))
				{
					// readValue narrows ints for short, byte and char, so out-of-range numbers
					// wrap instead of failing.
					packedResult = this.readValue(contextObject, jsonKey, fieldType);
				}
				else if (fieldType.isArray())
				{
					final Class<?> componentType = Objects.requireNonNull(fieldType.getComponentType());
					final JSONArray jsonArray = contextObject.getJSONArray(jsonKey);
					final TypeConverter elementConverter = getElementConverter(contextField);
					// The array length follows the JSON array, and elements are filled by index.
					final Object curArray = Array.newInstance(componentType, jsonArray.length());
					if (elementConverter != null)
					{
						/////////////////////////////////////////////////////////
						// Element Converter !!!
						/////////////////////////////////////////////////////////
						for (int i = 0; i < jsonArray.length(); i++)
						{
							final Object value = jsonArray.get(i);
							// The converter's result is stored as it is. Array.set unboxes it when
							// the component type is primitive.
							final Object result4Element = elementConverter.decode(value);
							Array.set(curArray, i, result4Element);
						}
					}
					else
					{
						/////////////////////////////////////////////////////////
						// NOT Element Converter!!! (기본 타입들...)
						/////////////////////////////////////////////////////////
						if (componentType.equals(String.class))
						{
							for (int i = 0; i < jsonArray.length(); i++)
							{
								final String nextItem = jsonArray.getString(i);
								Array.set(curArray, i, nextItem);
							}
						}
						else if (componentType.isPrimitive() || Number.class.isAssignableFrom(componentType))
						{
							for (int i = 0; i < jsonArray.length(); i++)
							{
								final Object nextItem = this.readArrayItem(jsonArray, i, componentType);
								Array.set(curArray, i, nextItem);
							}
						}
						else
						{
							for (int i = 0; i < jsonArray.length(); i++)
							{
								// Any other component type is built recursively as an object, so
								// each item must be a JSON object.
								final Object nextItem = this.fromJsonObject(jsonArray.getJSONObject(i), componentType);
								Array.set(curArray, i, nextItem);
							}
						}
					}
					packedResult = curArray;
				}
				else
				{
					// Fields that are neither scalar nor array are deserialized recursively from a
					// nested JSON object.
					packedResult = this.fromJsonObject(contextObject.getJSONObject(jsonKey), fieldType);
				}
			}
			else
			{
				packedResult = fieldConverter.decode(contextObject.get(jsonKey));
			}

			// Field에 결과세팅
			contextField.setAccessible(true);
			// setAccessible lets private fields be written.
			contextField.set(targetObject, packedResult);
		}
	}

	/**
	 * 참고로, Primitive (All either byte, char, short, int, long, float, double or boolean) / Boxed (All either Byte, Character, Short, Integer, Long, Float, Double or Boolean)
	 *
	 * @param array Source JSON Array
	 * @param index Item Index
	 * @param componentType primitive type
	 * @return decoded primitive value
	 * @throws JSONException Failure of JSON Operations
	 */
	public final Object readArrayItem(final JSONArray array, final int index, final Class<?> componentType)
		throws JSONException
	{
		// componentType must be one of the eight primitives or their boxed types. Anything
		// unmatched falls through to the char branch.
		final Object result;

		if (componentType.equals(Long.TYPE) || componentType.equals(Long.class))
		{
			result = array.getLong(index);
		}
		else if (componentType.equals(Integer.TYPE) || componentType.equals(Integer.class))
		{
			result = array.getInt(index);
		}
		else if (componentType.equals(Short.TYPE) || componentType.equals(Short.class))
		{
			// Narrowing casts wrap: 300 read as a byte becomes 44, and 70000 read as a short
			// becomes 4464.
			result = (short) array.getInt(index);
		}
		else if (componentType.equals(Byte.TYPE) || componentType.equals(Byte.class))
		{
			result = (byte) array.getInt(index);
		}
		else if (componentType.equals(Double.TYPE) || componentType.equals(Double.class))
		{
			result = array.getDouble(index);
		}
		else if (componentType.equals(Float.TYPE) || componentType.equals(Float.class))
		{
			result = (float) array.getDouble(index);
		}
		else if (componentType.equals(Boolean.TYPE) || componentType.equals(Boolean.class))
		{
			result = array.getBoolean(index);
		}
		else
		{
			// The assert is checked only when assertions are enabled. Either way the int is cast
			// to char, so 65 becomes 'A'.
			assert (componentType.equals(Character.TYPE) || componentType.equals(Character.class));
			result = (char) array.getInt(index);
		}

		return result;
	}

	/**
	 * 이 메서드는 호출하기 전에 반드시 Primitive 타입임을 확인하도록 한다.
	 * 참고로, Primitive (All either byte, char, short, int, long, float, double or boolean) / Boxed (All either Byte, Character, Short, Integer, Long, Float, Double or Boolean)
	 *
	 * @param jsonObject Source JSON Object
	 * @param key Item Key
	 * @param fieldType primitive type
	 * @return decoded primitive value
	 * @throws JSONException Failure of JSON Operations
	 */
	public final Object readValue(final JSONObject jsonObject, final String key, final Class<?> fieldType) throws JSONException
	{
		// Same conversions and narrowing as readArrayItem, looked up by key instead of index.
		final Object result;

		if (fieldType.equals(Long.TYPE) || fieldType.equals(Long.class))
		{
			result = jsonObject.getLong(key);
		}
		else if (fieldType.equals(Integer.TYPE) || fieldType.equals(Integer.class))
		{
			result = jsonObject.getInt(key);
		}
		else if (fieldType.equals(Short.TYPE) || fieldType.equals(Short.class))
		{
			result = (short) jsonObject.getInt(key);
		}
		else if (fieldType.equals(Byte.TYPE) || fieldType.equals(Byte.class))
		{
			result = (byte) jsonObject.getInt(key);
		}
		else if (fieldType.equals(Double.TYPE) || fieldType.equals(Double.class))
		{
			result = jsonObject.getDouble(key);
		}
		else if (fieldType.equals(Float.TYPE) || fieldType.equals(Float.class))
		{
			result = (float) jsonObject.getDouble(key);
		}
		else if (fieldType.equals(Boolean.TYPE) || fieldType.equals(Boolean.class))
		{
			result = jsonObject.getBoolean(key);
		}
		else
		{
			assert (fieldType.equals(Character.TYPE) || fieldType.equals(Character.class));
			result = (char) jsonObject.getInt(key);
		}

		return result;
	}

	/**
	 * Serialize fields.
	 * 
	 * @param source target object
	 * @return serialized JSONObject
	 */
	public JSONObject toJsonObject(final Object source)
	{
		// A null source throws NullPointerException here. Fields holding null are left out of the
		// result.
		final Class<?> sourceClass = source.getClass();
		final JSONObject result = new JSONObject();

		////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		// Object 클래스에 선언된 필드와 스태틱 필드는 직렬화하지 않는다.
		////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		this.collectFields(sourceClass, Stream.empty())
			.filter( (aField) -> !aField.getDeclaringClass().equals(Object.class) )
			.filter( (aField) -> !Modifier.isStatic(aField.getModifiers()) )
			.forEach((nextField) ->
			{
				try
				{
					this.writeField(result, source, nextField);
				}
				catch (final JSONException | IllegalAccessException jsonEx)
				{
					throw new RuntimeException(jsonEx);
				}
			});

		return result;
	}

	/**
	 * Serialize object array as `JSONArray`
	 * @param contextArray Source array
	 * @return Converted JSONArray
	 */
	public JSONArray toJsonArray(final Object contextArray)
	{
		// Only reference arrays pass this cast; a primitive array such as int[] throws
		// ClassCastException. Items must be non-null, or getClass below throws.
		final Object[] source = (Object[]) contextArray;
		final JSONArray result = new JSONArray();

		for (Object nextItem: source)
		{
			final Class<?> nextItemClass = nextItem.getClass();

			// Nested arrays recurse. Numbers and strings are stored as they are, and everything
			// else becomes a JSONObject.
			if (nextItemClass.isArray())
			{
				// 중첩 배열은 JSONArray로 변환한다.
				nextItem = this.toJsonArray(nextItem);
			}
			else if (!nextItemClass.isPrimitive() && !Number.class.isAssignableFrom(nextItemClass) && !nextItemClass.equals(String.class))
			{
				// 일반 객체는 JSONObject로 변환한다.
				nextItem = this.toJsonObject(nextItem);
			}

			result.put(nextItem);
		}

		return result;
	}

	/**
	 * JsonArray mapper.
	 *
	 * @param <T> user class
	 * @param array target array
	 * @param contextClass element class
	 * @return converted object array
	 */
	@SuppressWarnings("unchecked")
	public <T> T[] toObjectArray(final JSONArray array, final Class<T> contextClass)
	{
		// The result has the same length as the JSON array. JSON errors are rethrown as
		// RuntimeException.
		final Object result = Array.newInstance(contextClass, array.length());

		try
		{
			if (contextClass.equals(String.class))
			{
				for (int i = 0; i < array.length(); i++)
				{
					final String next = array.getString(i);
					Array.set(result, i, next);
				}
			}
			else if (contextClass.isPrimitive() || Number.class.isAssignableFrom(contextClass))
			{
				for (int i = 0; i < array.length(); i++)
				{
					final Object next = this.readArrayItem(array, i, contextClass);
					Array.set(result, i, next);
				}
			}
			else
			{
				for (int i = 0; i < array.length(); i++)
				{
					final T next = this.fromJsonObject(array.getJSONObject(i), contextClass);
					Array.set(result, i, next);
				}
			}
		}
		catch (final JSONException jsonEx)
		{
			throw new RuntimeException(jsonEx);
		}

		return (T[]) result;
	}

	/**
	 * Write field into target json object.
	 * 
	 * @param targetObject target json object
	 * @param contextObject user object which contains some {@link JsonName}
	 * @param contextField target field
	 * @throws JSONException JSONException
	 * @throws IllegalAccessException IllegalAccessException
	 */
	public final void writeField(final JSONObject targetObject, final Object contextObject, final Field contextField)
		throws JSONException, IllegalAccessException
	{
		////////////////////////////
		// 기본 정보 갖고오기
		////////////////////////////

		// 필드 타입 가져오기
		final Class<?> fieldType = contextField.getType();

		// 변환될 이름 가져오기 (예외없이 사용을 위해)
		final String jsonKey = Optional.ofNullable(contextField.getAnnotation(JsonName.class))
			.map(JsonName::value)
			.orElse(contextField.getName());

		// 사용자 객체로부터 기대하는 정보를 갖고오기 (null은 skip)
		contextField.setAccessible(true);
		// Values of primitive fields come back boxed, so converters see Integer, Boolean and so
		// on.
		final Object packedResult = contextField.get(contextObject);

		// null safety 처리
		if (packedResult == null)
		{
			// Null fields are omitted entirely rather than written as JSON null.
			return;
		}

		final Object valueToBeStored;

		final TypeConverter converter = getFieldConverter(contextField);

		// If the converter returns null, put receives null, which in org.json removes the key, so
		// the field is omitted.
		if (converter != null)
		{
			///////////////////////////////////////////////////////////
			// 필드명과 매칭된 변환기가 존재할 때
			///////////////////////////////////////////////////////////
			valueToBeStored = converter.encode(packedResult);
		}
		else if (fieldType.isPrimitive() || Number.class.isAssignableFrom(fieldType) || fieldType.equals(String.class)
			|| fieldType.equals(Boolean.class) || fieldType.equals(Character.class))
		{
			valueToBeStored = packedResult;
		}
		else if (fieldType.isArray())
		{
			final JSONArray subResult = new JSONArray();

			final Class<?> componentType = Objects.requireNonNull(fieldType.getComponentType());
			final TypeConverter elementConverter = getElementConverter(contextField);
			final int length = Array.getLength(packedResult);

			///////////////////////////////////////////////////////////
			// JSONObject를 간다 or 안간다의 여부로 게층을 한번 더 나눔
			///////////////////////////////////////////////////////////
			if (elementConverter != null)
			{
				for (int i = 0; i < length; i++)
				{
					subResult.put(elementConverter.encode(Array.get(packedResult, i)));
				}
			}
			else if (componentType.isPrimitive() || Number.class.isAssignableFrom(componentType) || componentType.equals(String.class)
				|| componentType.equals(Boolean.class) || componentType.equals(Character.class))
			{
				// Scalar elements are put as they are; elements of any other type become nested
				// JSONObjects.
				for (int i = 0; i < length; i++)
				{
					subResult.put(Array.get(packedResult, i));
				}
			}
			else
			{
				for (int i = 0; i < length; i++)
				{
					subResult.put(this.toJsonObject(Array.get(packedResult, i)));
				}
			}

			// 나머지는 동일하게 처리될 수 있음 (JSONObject#put())
			valueToBeStored = subResult;
		}
		else
		{
			// 일반 객체는 재귀적으로 직렬화한다.
			valueToBeStored = this.toJsonObject(packedResult);
		}

		targetObject.put(jsonKey, valueToBeStored);
	}
}

package com.seltavel.cloud.converter;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Optional;

/**
 * String + Base64 변환기.
 */
public abstract class StringBase64Converter extends TypeConverter
{
	/*
	 * (non-Javadoc)
	 * 
	 * @see TypeConverter#encode(java.lang.Object)
	 */
	@Override
	public Object encode(final Object sourceValue)
	{
		// Optional.of rejects null with NullPointerException, and non-String input gives null.
		// Unlike BytesBase64Converter, an empty string encodes to "" rather than null.
		return Optional.of(sourceValue)	// check if the first parameter is null...

			// filter input parameter
			.filter((contextData) ->
			{
				final Class contextDataType = contextData.getClass();
				return String.class.equals(contextDataType);
			})

			// convert input parameter to the requested data type
			.map((contextData) ->
			{
				return (String) contextData;
			})

			// convert content to bytes
			.map((original) ->
			{
				// getCharset is called on every conversion. For example, "abc" in UTF-8 is 0x61
				// 0x62 0x63 and encodes to "YWJj".
				return original.getBytes(this.getCharset());
			})

			// convert content to base64 string
			.map((bytes) ->
			{
				return Base64.encodeToString(bytes, Base64.NO_WRAP);
			})

			// convert the result to null if value is not found
			.orElse(null);
	}

	/**
	 * 변환 대상 Charset요청.
	 *
	 * @return 문자열을 바이트로 변환할 때 사용할 문자셋.
	 */
	public abstract Charset getCharset();

	/*
	 * (non-Javadoc)
	 * 
	 * @see TypeConverter#decode(java.lang.Object)
	 */
	@Override
	public Object decode(final Object sourceValue)
	{
		return Optional.of(sourceValue)	// check if the first parameter is null...

			// filter input parameter
			.filter((contextData) ->
			{
				final Class contextDataType = contextData.getClass();
				return String.class.equals(contextDataType);
			})

			// convert input parameter to the requested data type
			.map((contextData) ->
			{
				return (String) contextData;
			})

			// convert content to bytes
			.map((base64) ->
			{
				// Malformed Base64 makes decode throw IllegalArgumentException. Bytes that are not
				// valid in getCharset are replaced when the String is built.
				return Base64.decode(base64, Base64.DEFAULT);
			})

			// convert content to string
			.map((bytes) ->
			{
				return new String(bytes, this.getCharset());
			})

			// convert the result to null if value is not found
			.orElse(null);
	}
}

package com.seltavel.cloud.converter;

import java.util.Optional;

/**
 * Boolean + [Y, N] 변환기.
 */
public class BooleanYnConverter extends TypeConverter
{
	/*
	 * (non-Javadoc)
	 * 
	 * @see TypeConverter#encode(java.lang.Object)
	 */
	@Override
	public Object encode(final Object sourceValue)
	{
		return Optional.of(sourceValue)	// check if the first parameter is null...

			// filter input parameter
			.filter((contextData) ->
			{
				final Class contextDataType = contextData.getClass();
				// The class must match exactly. A primitive boolean field read by reflection
				// arrives boxed, so it passes. Other types give null, and null input throws.
				return Boolean.class.equals(contextDataType);
			})

			// convert input parameter to the requested data type
			.map((contextData) ->
			{
				return (Boolean) contextData;
			})

			// convert content
			.map((flag) ->
			{
				if (flag)
				{
					return "Y";
				}

				return "N";
			})

			// convert the result to null if value is not found
			.orElse(null);
	}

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

			// convert content
			.map((yn) ->
			{
				// The comparison ignores case, so "Y" and "y" give TRUE. Every other string,
				// including "N", "" and "yes", gives FALSE.
				if ("Y".equalsIgnoreCase(yn))
				{
					return Boolean.TRUE;
				}

				return Boolean.FALSE;
			})

			// convert the result to null if value is not found
			.orElse(null);
	}
}

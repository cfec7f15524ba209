package com.seltavel.cloud.converter;

import android.util.Base64;

import java.util.Optional;

/**
 * Bytes + Base64 변환기.
 */
public class BytesBase64Converter extends TypeConverter
{
	/*
	 * (non-Javadoc)
	 * 
	 * @see TypeConverter#encode(java.lang.Object)
	 */
	@Override
	public Object encode(final Object sourceValue)
	{
		// Optional.of throws NullPointerException on a null argument, so callers must not pass
		// null. Any input that is not exactly byte[], or an empty array, yields null.
		return Optional.of(sourceValue)	// check if the first parameter is null...

			// filter input parameter
			.filter((contextData) ->
			{
				final Class contextDataType = contextData.getClass();
				return byte[].class.equals(contextDataType);
			})

			// convert input parameter to the requested data type
			.map((contextData) ->
			{
				return (byte[]) contextData;
			})

			// validate content
			.filter((bytes) ->
			{
				return (bytes.length > 0);
			})

			// convert content
			.map((bytes) ->
			{
				// NO_WRAP keeps the output on a single line. For example, bytes {1, 2, 3} encode
				// to "AQID".
				return Base64.encodeToString(bytes, Base64.NO_WRAP);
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

			// validate content
			.filter((base64) ->
			{
				return (base64.length() > 0);
			})

			// convert content
			.map((base64) ->
			{
				// DEFAULT decoding accepts line breaks. Malformed Base64 makes Base64.decode throw
				// IllegalArgumentException instead of returning null.
				return Base64.decode(base64, Base64.DEFAULT);
			})

			// convert the result to null if value is not found
			.orElse(null);
	}
}

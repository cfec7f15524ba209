package com.seltavel.cloud.converter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;

public class CompactDateConverter extends TypeConverter
{
	/**
	 * Eight digits with no time part: encoding drops the time of day, and decoding gives midnight
	 * in the default time zone. SimpleDateFormat is stateful, so do not share an instance across
	 * threads.
	 */
	public DateFormat formatter = new SimpleDateFormat("yyyyMMdd");

	/** (non-Javadoc)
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
				// Only exact Date instances are encoded. Subclasses and other types give null, and
				// null input throws.
				return Date.class.equals(contextDataType);
			})

			// convert input parameter to the requested data type
			.map((contextData) ->
			{
				return (Date) contextData;
			})

			// convert content
			.map((date) ->
			{
				return this.formatter.format(date);
			})

			// convert the result to null if value is not found
			.orElse(null);
	}

	/** (non-Javadoc)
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
			.flatMap((encoded) ->
			{
				try
				{
					return Optional.ofNullable(this.formatter.parse(encoded));
				}
				catch (final ParseException parseEx)
				{
					// Unparseable text yields null instead of an exception.
					return Optional.empty();
				}
			})

			// convert the result to null if value is not found
			.orElse(null);
	}
}

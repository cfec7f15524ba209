package com.seltavel.cloud.converter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;

public class DateTimeConverter extends TypeConverter
{
	/**
	 * SimpleDateFormat holds mutable parse state, so one converter instance must not be used from
	 * several threads at once. Formatting and parsing both use the default time zone.
	 */
	public DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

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
				// The class must match exactly, so subclasses of Date are rejected and encode to
				// null.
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
					// parse may stop before the end of the string and is lenient by default. A
					// ParseException turns into null.
					return Optional.ofNullable(this.formatter.parse(encoded));
				}
				catch (final ParseException parseEx)
				{
					return Optional.empty();
				}
			})

			// convert the result to null if value is not found
			.orElse(null);
	}
}

/*
 * Passes text through String.valueOf in both directions; on encode an empty string turns into null
 * instead of an empty value.
 */
package com.seltavel.cloud.converter;

import java.util.Optional;

/** Plain text; an empty string is left out. */
public class PlainStringAdapter extends TypeConverter
{
	@Override
	public Object encode(final Object sourceValue)
	{
		return Optional.of(sourceValue).map(String::valueOf).filter((s) -> s.length() > 0).orElse(null);
	}

	@Override
	public Object decode(final Object sourceValue)
	{
		return Optional.of(sourceValue).map(String::valueOf).orElse(null);
	}
}

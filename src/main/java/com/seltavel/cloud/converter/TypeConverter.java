package com.seltavel.cloud.converter;

/** Two-way conversion between a Java value and its JSON value. */
public abstract class TypeConverter
{
	public abstract Object encode(final Object sourceValue);

	public abstract Object decode(final Object sourceValue);
}

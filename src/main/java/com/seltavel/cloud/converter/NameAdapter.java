package com.seltavel.cloud.converter;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Names and DNs travel as Base64 of their UTF-8 bytes. */
public class NameAdapter extends StringBase64Converter
{
	@Override
	public Charset getCharset()
	{
		return StandardCharsets.UTF_8;
	}
}

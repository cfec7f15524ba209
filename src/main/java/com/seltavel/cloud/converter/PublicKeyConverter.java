package com.seltavel.cloud.converter;

/** The device's public key (X.509 SubjectPublicKeyInfo bytes) as Base64. */
public class PublicKeyConverter extends BytesBase64Converter
{
}

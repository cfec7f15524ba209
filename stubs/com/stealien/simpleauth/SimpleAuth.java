// Stand-in for the Stealien sign-in SDK class com.stealien.simpleauth.SimpleAuth (a sign-in service, not rebuilt): App only declares a field of it.
package com.stealien.simpleauth;

public class SimpleAuth {
}

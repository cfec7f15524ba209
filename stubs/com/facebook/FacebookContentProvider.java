// Stand-in for the Facebook SDK's content provider: App only declares a field of it.
package com.facebook;

public class FacebookContentProvider {
}

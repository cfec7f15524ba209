// Stand-in for Firebase's start-up provider: App only declares a field of it.
package com.google.firebase.provider;

public class FirebaseInitProvider {
}

/*
 * Empty package-private type used only as the parameter type of a RandomSource constructor.
 */
package com.quarira.transkey.util;

class ConstructorMarker {}

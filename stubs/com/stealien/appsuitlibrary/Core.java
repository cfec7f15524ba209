// Stand-in for the Stealien app-protection SDK class com.stealien.appsuitlibrary.Core: App only declares a field of it.
package com.stealien.appsuitlibrary;

public class Core {
}

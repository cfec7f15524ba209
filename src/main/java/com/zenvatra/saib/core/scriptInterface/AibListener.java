/*
 * Callback with one method taking a JSON map string and a script.
 */
package com.zenvatra.saib.core.scriptInterface;

import androidx.annotation.Keep;

@Keep
public interface AibListener
{
	@Keep
	void resScript(String jsonMap, String script);
}

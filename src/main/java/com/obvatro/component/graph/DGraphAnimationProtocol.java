/*
 * Callbacks reporting a graph animation's start, each progress value, and end.
 */
package com.obvatro.component.graph;

public interface DGraphAnimationProtocol {
	void onAnimationStarted();
	void onAnimationChanged(float percent);
	void onAnimationEnded();
}

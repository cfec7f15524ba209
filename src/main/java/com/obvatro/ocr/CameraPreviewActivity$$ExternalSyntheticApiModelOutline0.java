/*
 * Declares an empty final class in the ocr package, with no fields or methods.
 */
package com.obvatro.ocr;

public final class CameraPreviewActivity$$ExternalSyntheticApiModelOutline0 {
}

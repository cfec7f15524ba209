// Stand-in for the outside face-detection SDK class bio.face.FaceDetect: MainActivity only declares a field of it.
package bio.face;

public class FaceDetect {
}

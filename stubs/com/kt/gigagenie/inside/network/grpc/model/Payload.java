// Replacement for the outside speech SDK's command payload (com.kt.gigagenie, not served). Only its
// type is named, by OnInsideListener.onCommand.
package com.kt.gigagenie.inside.network.grpc.model;

public class Payload {
}

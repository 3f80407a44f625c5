/*
 * Marker type for polyline overlays; it adds nothing to the Overlay contract.
 */
package com.tencent.ados;

public interface PolylineOverlay extends Overlay {
}

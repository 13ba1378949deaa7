package com.htc.vr.core;

interface IARClient_api1 {
    void updateARFrameTimestamp(long timestamp);
    void updateARCamera(in byte[] camera);
    void updateARAnchor(in byte[] anchors);
    void updateARPlane(in byte[] planes);
}

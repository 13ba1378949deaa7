package vive.wave.vr.oem.lib;

interface IVRCustomizedOEMService_api1 {
}

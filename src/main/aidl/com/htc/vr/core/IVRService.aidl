package com.htc.vr.core;

interface IVRService {
    int getMinApiVersion();
    int getMaxApiVersion();
    IBinder getApi(int apiVersion);
}

package com.htc.vr.core;

parcelable InteractionMode;

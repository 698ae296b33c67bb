package android.view;

// The platform Surface, declared here as the SDK's framework.aidl would, for IMediaPlayerServiceClient.
parcelable Surface;

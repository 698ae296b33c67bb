package com.google.android.exoplayer2.upstream;

/** Stand-in for ExoPlayer 2.8's TransferListener: is told of a data source's transfers (none are reported here). */
public interface TransferListener<S> {
}

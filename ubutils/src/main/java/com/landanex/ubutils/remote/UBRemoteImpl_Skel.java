/*
 * Dispatches incoming RMI calls to UBRemoteImpl. A negative method number means the call names its
 * method by hash, which is mapped to an index into operations; otherwise the interface hash must
 * match. Neither method takes arguments, so the input stream is released before the call, and then
 * an empty normal result stream is opened.
 */
package com.landanex.ubutils.remote;

public final class UBRemoteImpl_Skel implements java.rmi.server.Skeleton{

	private static final java.rmi.server.Operation[] operations = {
		new java.rmi.server.Operation("void status()"),
		new java.rmi.server.Operation("void stop()")
	};

	private static final long interfaceHash = 5120466262504518132L;

	public void dispatch(java.rmi.Remote remote, java.rmi.server.RemoteCall call, int methodNumber, long hash)
		throws java.lang.Exception
	{
		// Index 0 is status and index 1 is stop, in the same order as the operations array.
		if (methodNumber < 0) {
			if (hash == 179354441083060700L) {
				methodNumber = 0;
			} else if (hash == -2856118408655404442L) {
				methodNumber = 1;
			} else {
				throw new java.rmi.UnmarshalException("invalid method hash");
			}
		} else {
			if (hash != interfaceHash)
				throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
		}

		UBRemoteImpl server = (UBRemoteImpl) remote;
		switch (methodNumber) {
		case 0:
			{
				call.releaseInputStream();
				server.status();
				try {
					call.getResultStream(true);
				} catch (java.io.IOException e) {
					throw new java.rmi.MarshalException("error marshalling return", e);
				}
				break;
			}

		case 1:
			{
				call.releaseInputStream();
				server.stop();
				try {
					call.getResultStream(true);
				} catch (java.io.IOException e) {
					throw new java.rmi.MarshalException("error marshalling return", e);
				}
				break;
			}

		default:
			throw new java.rmi.UnmarshalException("invalid method number");
		}

	}

	public java.rmi.server.Operation[] getOperations() {
		// Returns a copy, so callers cannot change the shared static array.
		return (java.rmi.server.Operation[]) operations.clone();
	}

}

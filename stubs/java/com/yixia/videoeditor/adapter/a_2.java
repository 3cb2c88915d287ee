// Stand-in for the clip SDK's result callback (com.yixia.videoeditor.adapter.a_2, the name the app calls;
// the SDK is not served): a() on success with the clipped file's path, b() on failure, both on the UI
// thread.
package com.yixia.videoeditor.adapter;

public abstract class a_2 {
	protected abstract void a(Object... result);

	protected abstract void b(Object... error);
}

package com.pelnono.platform.sharing;

/**
 * Callbacks arrive in ascending comparator order; finish() comes last.
 */
public interface ChangeDetectorCallback {

	boolean excludeSourceElement(Object[] srcArr, int srcIndex);

	void sameObject(Object[] srcArr, int srcIndex, Object[] destArr, int destIndex);

	void newSource(Object[] srcArr, int srcIndex);

	void newDest(Object[] destArr, int destIndex);

	/**
	 * Called at the end of a findChanges operation.
	 */
	void finish();
}

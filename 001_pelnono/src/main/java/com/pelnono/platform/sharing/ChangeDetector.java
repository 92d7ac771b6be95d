package com.pelnono.platform.sharing;

import com.pelnono.platform.util.ProgressListener;

import java.util.Comparator;

/**
 * Walks two sorted arrays in one pass and reports each element as matched, source-only or
 * dest-only.
 */
public class ChangeDetector {

	/**
	 * Prerequisites: srcarr and destarr must be sorted with comp.
	 * comp must have consistent definition of equality of objects in srcarr and destarr.  E.g. it should not use object identity.
	 * @param srcarr
	 * @param destarr
	 * @param callback
	 * @param comp
	 * @param progress
	 */
	public static void findChanges(Object[] srcarr, Object[] destarr,
                            ChangeDetectorCallback callback,
                            Comparator comp,
                            ProgressListener progress) {
        // iterate through source and dest indexes, calling callbacks when appropriate
		int srcindex = 0;
		int destindex = 0;

        if (progress != null) {
            // Each step advances one or both indexes. The count can therefore reach at most
            // the sum of the lengths.
            progress.setMax(srcarr.length + destarr.length);
        }
        int comparisonCount = 0;

		while (srcindex < srcarr.length || destindex < destarr.length) {

            if (progress != null) {
                comparisonCount++;
                progress.setProgress(comparisonCount);
            }

			// Only source elements can be excluded.
			if (srcindex < srcarr.length && callback.excludeSourceElement(srcarr, srcindex)) {
				srcindex++;
				continue;
			}

			// Past the end of one array, the remainder of the other is reported as new.
			int compare = compare(srcarr, srcindex, destarr, destindex, comp);

			if (compare == 0) {
				callback.sameObject(srcarr, srcindex, destarr, destindex);
				srcindex++;
				destindex++;
			} else if (compare < 0) {
				callback.newSource(srcarr, srcindex);
				srcindex++;
			} else {
				callback.newDest(destarr, destindex);
				destindex++;
			}

		}
		// Always called, even when both arrays are empty.
		callback.finish();
	}

    protected static int compare(Object[] srcarr, int srcindex,
            Object[] destarr, int destindex, Comparator comparator) {

        // An exhausted source sorts after everything, so the remaining dest elements count as
        // dest-only.
        if (srcindex >= srcarr.length) {
            return 1;
        }

        if (destindex >= destarr.length) {
            return -1;
        }

        return comparator.compare(srcarr[srcindex], destarr[destindex]);

    }

}

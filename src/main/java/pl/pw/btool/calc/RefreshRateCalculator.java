/*
 * Estimates how often refreshes happen by keeping the last ten timestamps in a ring buffer. The
 * interval count is divided by the time between the oldest and newest stamp.
 */
package pl.pw.btool.calc;

import java.lang.reflect.Array;
import java.util.Arrays;

public class RefreshRateCalculator {

	private RingBuffer<Long> buffer = new RingBuffer<Long>(Long.class, 10);

	public void onRefresh() {
		onRefresh(System.currentTimeMillis());
	}

	public void onRefresh(long timestamp) {
		buffer.append(timestamp);
	}

	public double getAvgRatePerSecond() {
		Long[] sample = buffer.toArray();
		if (sample.length > 0 && sample[sample.length - 1] - sample[0] != 0) {
			// Intervals divided by time span: 10 stamps across 900 ms give 9/900*1000 = 10 per
			// second. A single stamp or a zero time span gives 0.
			return (((double) (sample.length - 1) / (sample[sample.length - 1] - sample[0])) * 1000);
		}
		return 0;
	}

	public class RingBuffer<T> {
		private final T[] mBuffer;

		/**
		 * Counts every append ever made; the write slot is this count modulo capacity, so the
		 * count also shows whether the buffer has wrapped.
		 */
		private long mCursor = 0L;

		@SuppressWarnings({ "unchecked" })
		public RingBuffer(Class<T> clazz, int size) {
			mBuffer = (T[]) Array.newInstance(clazz, size);
		}

		public int size() {
			return (int) Math.min(mBuffer.length, mCursor);
		}

		public boolean isEmpty() {
			return size() == 0;
		}

		public void clear() {
			for (int i = 0; i < size(); i++) {
				mBuffer[i] = null;
			}
			mCursor = 0;
		}

		public void append(T item) {
			mBuffer[indexOf(mCursor++)] = item;
		}

		/**
		 * Returns up to capacity items, oldest first, by walking back from the last written slot:
		 * capacity 3 after 5 appends yields slots 2, 0, 1 in that order.
		 */
		public T[] toArray() {
			T[] ret = Arrays.copyOf(mBuffer, size(), (Class<? extends T[]>) mBuffer.getClass());
			int i = ret.length - 1;
			long j = mCursor - 1;
			for (; i >= 0; i--, j--) {
				ret[i] = mBuffer[indexOf(j)];
			}
			return ret;
		}

		private int indexOf(long cursor) {
			return (int) Math.abs(cursor % mBuffer.length);
		}
	}
}

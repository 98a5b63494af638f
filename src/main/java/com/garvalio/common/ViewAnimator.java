/*
 * Drives a list of time-based animations for one view. Each add method takes a pooled
 * AnimationState from its Interpolation, configures it and appends the animation, and
 * scheduleIfNeeded posts this runnable to the view. Every run advances the running animations so
 * they push values to a view or callback. It then drops finished ones after posting their end
 * actions and returning their states to the pool, and invalidates the view while work remains. run
 * never reposts itself, so later frames depend on further calls. When nothing is left running,
 * actions queued with postWhenAnimating run.
 */
package com.garvalio.common;

import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import java.util.ArrayList;
import java.util.Stack;

public class ViewAnimator implements Runnable
{

	private View view;
	private ArrayList<Animation> animators = new ArrayList<Animation>();
	private ArrayList<Runnable> pendingActions = new ArrayList<Runnable>();

	public ViewAnimator()
	{
	}

	/**
	 * Sets the view's height and layout to the end rectangle at once; update then re-lays the view
	 * to the interpolated rectangle on each frame over a fixed 300 ms.
	 */
	private class ViewHeightAnimation extends Animation
	{

		private View view;

		ViewHeightAnimation(AnimationState state, View view, Rect start, Rect end)
		{
			super(state);
			this.view = view;
			state.setRectAnimation(start, end);
			state.start(300);
			view.getLayoutParams().height = end.height();
			view.layout(end.left, end.top, end.right, end.bottom);
		}

		@Override
		void update()
		{
			Rect r = state.currentRect();
			view.layout(r.left, r.top, r.right, r.bottom);
			view.getLayoutParams().height = r.height();
		}
	}

	private class IndexAnimation extends Animation
	{
		private IntCallback callback;

		/**
		 * Emits start plus offset times the interpolated progress; for example, start 3 and offset
		 * 5 give 3 at the beginning and 8 at the end.
		 */
		IndexAnimation(AnimationState state, int start, float offset, int delay, IntCallback callback)
		{
			super(state);
			state.setOffset(offset, start);
			state.start(delay);
			this.callback = callback;
		}

		@Override
		void update()
		{
			callback.onInt(state.currentInt());
		}
	}

	private class ViewLayoutAnimation extends Animation
	{
		private View view;

		ViewLayoutAnimation(AnimationState state, View view, Rect start, Rect end)
		{
			super(state);
			this.view = view;
			state.setRectAnimation(start, end);
			state.start(300);
			view.layout(end.left, end.top, end.right, end.bottom);
		}

		@Override
		void update()
		{
			Rect r = state.currentRect();
			view.layout(r.left, r.top, r.right, r.bottom);
		}
	}

	private class ObjectAnimation extends Animation
	{
		private ObjectCallback callback;
		private Object argument;

		ObjectAnimation(AnimationState state, int start, float offset, int delay, Object argument, ObjectCallback callback)
		{
			super(state);
			state.setOffset(offset, start);
			state.start(delay);
			this.callback = callback;
			this.argument = argument;
		}

		@Override
		void update()
		{
			callback.onObject(state.currentInt(), argument);
		}

	}

	public static interface ObjectCallback
	{
		void onObject(int value, Object argument);
	}

	public static interface IntCallback
	{
		public void onInt(int i);
	}

	private class FloatAnimation extends Animation
	{

		private FloatCallback callback;

		/**
		 * The callback receives per-frame increments rather than positions. With from 100 and a
		 * linear curve, frames at progress 0.25 and 0.6 deliver 25 and then 35, and the increments
		 * add up to 100 by the end.
		 */
		FloatAnimation(AnimationState state, float from, int delay, FloatCallback callback)
		{
			super(state);
			state.setScale(from, 0);
			state.start(delay);
			this.callback = callback;
		}

		@Override
		void update()
		{
			callback.onFloat(state.currentFloat());
		}
	}

	private class FloatRangeAnimation extends Animation
	{
		private FloatCallback callback;

		/**
		 * The callback gets from plus to, scaled by the interpolated progress; for example, from
		 * 10 and to 20 give 10 at the start and 30 at the end.
		 */
		FloatRangeAnimation(AnimationState state, float from, float to, int delay, FloatCallback callback)
		{
			super(state);
			state.setScale(to, from);
			state.start(delay);
			this.callback = callback;
		}

		@Override
		void update()
		{
			callback.onFloat(state.currentPosition());
		}
	}

	/**
	 * Holds the timing and value channels for one animation; it is pooled per Interpolation and
	 * reused, and each creation path resets the channels it reads before calling start.
	 */
	private static class AnimationState
	{
		private class Channel
		{
			int base;
			float delta;
			float start;

			public void setStart(float start, float delta)
			{
				this.start = start;
				this.delta = delta;
			}

			/**
			 * Absolute position: start plus delta times the curve value at this progress.
			 */
			public float linearAt(float progress)
			{
				float step = interpolator.getInterpolation(progress);
				return start + (delta * step);
			}

			void setBase(int base, float delta)
			{
				this.base = base;
				this.delta = delta;
			}

			/**
			 * Incremental form: start holds the curve value from the previous call, so each call
			 * returns the scaled change since then and moves start forward. A second call at the
			 * same progress returns 0.
			 */
			public float stepDelta(float progress)
			{
				float newStep = interpolator.getInterpolation(progress);
				float delta = (newStep - start);
				start += delta;
				return this.delta * delta;
			}

			/**
			 * Integer form used for indexes, counters and rectangle edges; the scaled part is
			 * truncated toward zero before base is added.
			 */
			int valueAt(float progress)
			{
				float step = interpolator.getInterpolation(progress);
				return base + (int) (delta * step);
			}
		}

		//interpolated state
		private float duration;
		private long startTime;
		private boolean running;
		private float progress;
		private Interpolator interpolator;

		//value/state
		private Channel value = new Channel();

		//rect/position
		private Channel[] channels;
		private Rect rect;

		//type
		private Interpolation type;

		public AnimationState(Interpolator interpolator, Interpolation type)
		{
			this.interpolator = interpolator;
			this.type = type;
		}

		/**
		 * Progress is elapsed milliseconds over duration; past 1 the state stops running and the
		 * current getters return end values. A duration of 0 gives infinite or NaN progress, which
		 * fails the test, so such an animation ends on its first frame.
		 */
		public void advance()
		{
			progress = (System.currentTimeMillis() - startTime) / duration;
			running = progress <= 1f;
		}

		public int currentInt()
		{
			if (!running)
			{
				return value.valueAt(1f);
			}
			return value.valueAt(progress);
		}

		public float currentFloat()
		{
			if (!running)
			{
				return value.stepDelta(1f);
			}
			return value.stepDelta(progress);
		}

		public int endInt()
		{
			return value.valueAt(1f);
		}

		public Rect currentRect()
		{
			if (!running)
			{
				rect.set(channels[0].valueAt(1f), channels[1].valueAt(1f),
						channels[2].valueAt(1f), channels[3].valueAt(1f));
			} else
			{
				rect.set(channels[0].valueAt(progress), channels[1].valueAt(progress),
						channels[2].valueAt(progress), channels[3].valueAt(progress));
			}
			return rect;
		}

		public float currentPosition()
		{
			if (!running)
			{
				return value.linearAt(1f);
			}
			return value.linearAt(progress);
		}

		public void release()
		{
			type.recycle(this);
		}

		public boolean isRunning()
		{
			return running;
		}

		public void setOffset(float offset, int base)
		{
			value.setBase(base, offset);
		}

		/**
		 * The channel array is created once per state and kept across pool reuse. Each edge uses
		 * the end value as base and start minus end as delta. For a left edge going from 100 to 40
		 * that gives base 40 and delta 60, so valueAt(0) is 40 and valueAt(1) is 100.
		 */
		public void setRectAnimation(Rect start, Rect end)
		{
			if (channels == null)
			{
				channels = new Channel[4];
				for (int i = 0; i < 4; i++)
				{
					channels[i] = new Channel();
				}
				rect = new Rect();
			}
			channels[0].setBase(end.left, start.left - end.left);
			channels[1].setBase(end.top, start.top - end.top);
			channels[2].setBase(end.right, start.right - end.right);
			channels[3].setBase(end.bottom, start.bottom - end.bottom);
		}

		public void setScale(float scale, float base)
		{
			value.setStart(base, scale);
		}

		/**
		 * The argument is stored as the duration in milliseconds, and timing starts at the call.
		 */
		public void start(float delay)
		{
			duration = delay;
			startTime = System.currentTimeMillis();
			running = true;
		}

		/**
		 * Backdates startTime by one duration and clears running, so isRunning reports false and
		 * the current getters return end values until start is called again.
		 */
		public void finish()
		{
			startTime = System.currentTimeMillis() - (long) duration;
			running = false;
		}
	}

	public static interface FloatCallback
	{
		void onFloat(float value);
	}

	/**
	 * Keeps the last emitted value in count, so a new animateTo or animateBounce starts from what
	 * was last shown; setCount changes it without animating.
	 */
	public static class CounterAnimation extends Animation
	{
		private int count;

		@Override
		public void update()
		{
			count = state.currentInt();
		}

		public int getCount()
		{
			return count;
		}

		/**
		 * Runs from the current count down to 0; for example, 10 falls to 0 over the given
		 * duration.
		 */
		public void animateBounce(long delay)
		{
			state.setOffset(-count, count);
			state.start(delay);
		}

		public boolean isAboveZero()
		{
			return count > 0;
		}

		public void setCount(int count)
		{
			this.count = count;
		}

		public void animateTo(long delay, int count)
		{
			float delta = (float) count - this.count;
			// Runs from the running count to count. The running count is the base here.
			state.setOffset(delta, this.count);
			state.start(delay);
		}
	}

	/**
	 * Each constant owns its own stack of idle states, and release returns a state to the constant
	 * that built it, so pooled states keep a matching curve.
	 */
	public static enum Interpolation
	{
		DECELERATE, BOUNCE, LINEAR;

		Stack<AnimationState> pool = new Stack<AnimationState>();

		/**
		 * Reuses an idle state when one exists, otherwise builds one with this constant's curve;
		 * the overshoot curve with tension 2 passes the end value before settling.
		 */
		public AnimationState obtain()
		{
			if (!pool.empty())
				return pool.pop();
			switch (this)
			{
				case DECELERATE:
					return new AnimationState(new DecelerateInterpolator(), this);
				case BOUNCE:
					return new AnimationState(new OvershootInterpolator(2.0f), this);
				case LINEAR:
					return new AnimationState(new LinearInterpolator(), this);
			}
			throw new IllegalStateException("InterpolatorType getInterpolator failed");
		}

		public void recycle(AnimationState state)
		{
			pool.push(state);
		}
	}

	public abstract static class Animation implements Runnable
	{
		protected AnimationState state;
		private Runnable endAction;

		/**
		 * Posts the end action rather than running it, so it executes after the current frame
		 * pass.
		 */
		public void postEndAction(View view)
		{
			if (endAction != null)
				view.post(endAction);
		}

		/**
		 * Reports the end value, not the current one, and 0 once the state has been released.
		 */
		public int getValue()
		{
			if (state != null)
				return state.endInt();
			return 0;
		}

		public boolean isRunning()
		{
			return state != null && state.isRunning();
		}

		public void setEndAction(Runnable end)
		{
			this.endAction = end;
		}

		Animation()
		{
		}

		Animation(AnimationState state)
		{
			attachState(state);
		}

		void attachState(AnimationState state)
		{
			this.state = state;
		}

		/**
		 * Needs an attached state; after release the state is null and this call throws
		 * NullPointerException.
		 */
		public void reset()
		{
			state.finish();
		}

		AnimationState detachState()
		{
			AnimationState ret = state;
			state = null;
			return ret;
		}

		@Override
		public void run()
		{
			// The clock advances before update, so update always sees this frame's progress.
			state.advance();
			update();
		}

		abstract void update();
	}

	public void addAnimation(float from, int delay, Interpolation type, FloatCallback callback, Runnable endAction)
	{
		Animation a;
		AnimationState state = type.obtain();
		a = new FloatAnimation(state, from, delay, callback);
		a.setEndAction(endAction);
		animators.add(a);
	}

	public Animation addTwoValueAnimation(float from, float to, int delay, Interpolation type, FloatCallback callback)
	{
		return addTwoValueAnimationWithEnd(from, to, delay, type, callback, null);
	}

	public Animation addTwoValueAnimationWithEnd(float from, float to, int delay, Interpolation type, FloatCallback callback, Runnable end)
	{
		Animation a;
		AnimationState state = type.obtain();
		a = new FloatRangeAnimation(state, from, to, delay, callback);
		a.setEndAction(end);
		animators.add(a);
		return a;
	}

	/**
	 * The counter must already hold its starting count; it animates down to 0 on a decelerating
	 * curve.
	 */
	public void addCounterAnimation(CounterAnimation counter, int delay)
	{
		counter.attachState(Interpolation.DECELERATE.obtain());
		counter.animateBounce(delay);
		animators.add(counter);
	}

	public Animation addIndexAnimation(int start, float offset, int delay, IntCallback callback)
	{
		return addIndexAnimationWithEnd(start, offset, delay, callback, null);
	}

	public Animation addIndexAnimationWithEnd(int start, float offset, int delay, IntCallback callback, Runnable end)
	{
		Animation a;
		AnimationState state = Interpolation.DECELERATE.obtain();
		a = new IndexAnimation(state, start, offset, delay, callback);
		a.setEndAction(end);
		animators.add(a);
		return a;
	}

	public Animation addObjectAnimation(int start, float offset, int delay, Interpolation type, Object object, ObjectCallback callback, Runnable end)
	{
		Animation a;
		AnimationState state = type.obtain();
		a = new ObjectAnimation(state, start, offset, delay, object, callback);
		a.setEndAction(end);
		animators.add(a);
		return a;
	}

	/**
	 * With no animations present the action is neither queued nor run.
	 */
	public void postWhenAnimating(Runnable action)
	{
		if (hasAnimations() && action != null)
		{
			pendingActions.add(action);
		}
	}

	public void addResizeAnimation(View view, Rect start, Rect end)
	{
		animators.add(new ViewHeightAnimation(Interpolation.DECELERATE.obtain(), view, start, end));
	}

	public void addCounterRangeAnimation(CounterAnimation counter, int toCount, int delay)
	{
		counter.attachState(Interpolation.DECELERATE.obtain());
		counter.animateTo(delay, toCount);
		animators.add(counter);
	}

	public void addLayoutAnimation(View view, Rect start, Rect end, Runnable endAction)
	{
		Animation a = new ViewLayoutAnimation(Interpolation.DECELERATE.obtain(), view, start, end);
		a.setEndAction(endAction);
		animators.add(a);
	}

	/**
	 * The no-argument constructor leaves view null; run then skips invalidation, but
	 * scheduleIfNeeded and the posting of end actions need a view.
	 */
	public ViewAnimator(View view)
	{
		this.view = view;
	}

	public void scheduleIfNeeded()
	{
		if (animators.size() > 0)
		{
			view.post(this);
		}
	}

	public void clearPending()
	{
		pendingActions.clear();
	}

	/**
	 * Unlike clearAll, this runs the queued pending actions; neither method posts the animations'
	 * end actions.
	 */
	public void cancelAll()
	{
		for (Animation a : animators)
		{
			releaseState(a);
		}
		animators.clear();
		runPendingActions();
	}

	private void runPendingActions()
	{
		if (!pendingActions.isEmpty())
		{
			//copy first, running actions may queue new ones
			Runnable[] actions = pendingActions.toArray(new Runnable[pendingActions.size()]);
			pendingActions.clear();
			for (Runnable action : actions)
			{
				action.run();
			}
		}
	}

	public void invalidateView()
	{
		view.invalidate();
	}

	public boolean hasAnimations()
	{
		return animators.size() > 0;
	}

	public void clearAll()
	{

		for (Animation a : animators)
		{
			releaseState(a);
		}
		animators.clear();
		pendingActions.clear();
	}

	@Override
	public void run()
	{
		boolean finished = true;
		// Removing at i and stepping i back keeps the next animation from being skipped. An
		// animation that ends during its run here is removed only on the following pass, so its
		// end value is delivered before its end action is posted.
		for (int i = 0; i < animators.size(); ++i)
		{
			Animation a = animators.get(i);
			if (a.isRunning())
			{
				a.run();
				finished = false;
			} else
			{
				a.postEndAction(view);
				releaseState(a);
				animators.remove(i);
				--i;
			}
		}
		// finished is also true for an empty list, so pending actions run on any pass with no
		// running animation.
		if (finished)
		{
			runPendingActions();
		} else if (view != null)
		{
			view.invalidate();
		}
	}

	/**
	 * Detaching first turns a second release of the same animation into a no-op, so this path
	 * never pushes one state into the pool twice.
	 */
	private void releaseState(Animation a)
	{
		AnimationState state = a.detachState();
		if (state != null)
		{
			state.release();
		}
	}

	/**
	 * Matches by identity; the removed animation's end action is not posted.
	 */
	public void removeAnimation(Animation animation)
	{
		for (Animation a : animators)
		{
			if (a == animation)
			{
				a.reset(); //sets time to past
				releaseState(a);
				animators.remove(a);
				break;
			}
		}
	}

}

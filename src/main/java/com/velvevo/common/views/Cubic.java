package com.velvevo.common.views;

public class Cubic
{
	public static float easeOut(float time, float start, float change, float duration)
	{
		// Cubic ease-out: time is rescaled to time/duration - 1 in place, so at time 0 the result
		// is start and at time == duration it is start + change.
		return change * ((time = time / duration - 1) * time * time + 1) + start;
	}
}

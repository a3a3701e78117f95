/*
 * One no-argument dispose method for implementers to release what they hold.
 */
package com.velvevo.common.views;

public interface IDisposable
{
	void dispose();
}

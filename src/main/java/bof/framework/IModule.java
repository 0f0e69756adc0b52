/*
 * Declares a system module as something with a single activate step.
 */
package bof.framework;

/**
 * 系统模块。
 */
public interface IModule {
	public void activate();
}

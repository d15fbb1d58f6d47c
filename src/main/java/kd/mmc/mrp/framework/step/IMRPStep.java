/*
 * Declares one calculation step that is run through its no-argument execute method.
 */
package kd.mmc.mrp.framework.step;

/**
 * 运算步骤
 */
public interface IMRPStep {

	void execute();
}

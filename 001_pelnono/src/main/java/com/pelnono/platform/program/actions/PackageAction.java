/*
 * Abstract base with no members of its own, extended by package-level actions.
 */
package com.pelnono.platform.program.actions;

public abstract class PackageAction extends ProgramAbstractAction {
}

/*
 * Abstract base with no members of its own, extended by page-level actions.
 */
package com.pelnono.platform.program.actions;

public abstract class PageAction extends ProgramAbstractAction {
}

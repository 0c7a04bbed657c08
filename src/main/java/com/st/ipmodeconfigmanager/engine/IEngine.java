package com.st.ipmodeconfigmanager.engine;

/**
 * The pack creator's engine, which generates, opens, edits and saves the mode and config files of
 * a pack. {@link Engine} implements it; no caller uses this type, so it declares no member.
 */
public interface IEngine {
}

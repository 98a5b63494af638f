/*
 * Enumerates four block markers: start, name, end, and a not-used value.
 */
package com.garvalio.formula;

public enum BlockType {
	BLOCK_START,
	BLOCK_NAME,
	BLOCK_END,
	NOT_USED
}

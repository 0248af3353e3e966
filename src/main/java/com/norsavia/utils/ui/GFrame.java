/*
 * Adds nothing to JFrame except a fixed serialVersionUID.
 */
package com.norsavia.utils.ui;

import javax.swing.JFrame;

/**
 * The frame the programs' windows extend.
 */
public class GFrame extends JFrame
{
	private static final long serialVersionUID = 1L;
}

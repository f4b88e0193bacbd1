/*
 * AtomLink made Serializable, used for the links the feed handler creates.
 */
package com.fenlera.opdsbrowser;

import java.io.Serializable;

public class OPDSLink extends AtomLink implements Serializable
{
	private static final long serialVersionUID = 1L;
}

/*
 * Declares localized messages for interrupted file and directory digests, each filling placeholder
 * {0} with the path.
 */
package com.e1c.chassis.gears.digest;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

/**
 * Messages list for gears.digest
 *
 */
@Localizable
interface IMessagesList {
	/**
	 * Shared instance that LocalizableFactory builds from this interface.
	 */
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	@DefaultString("Interrupted at digesting file {0}.")
	String interruptedAtDigestingFile(String path);

	@DefaultString("Interrupted at digesting directory {0}.")
	String interruptedAtDigestingDir(String path);

}

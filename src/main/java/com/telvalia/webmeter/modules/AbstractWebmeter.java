/*
 * Declares the two-phase contract for meter instructions: each instruction type supplies a save
 * step that builds its stored context and a run step that executes it, for open-account and
 * change-meter.
 */
package com.telvalia.webmeter.modules;

import com.telvalia.webmeter.common.template.pour.RunTemplatePour;
import com.telvalia.webmeter.common.template.pour.SaveTemplatePour;

public interface AbstractWebmeter {
	/* ----------------------------------------------------- 保存过程 ----------------------------------------------------- */
	SaveTemplatePour saveOpenAccount();

	SaveTemplatePour saveChangeMeter();

	/* ----------------------------------------------------- 执行过程 ----------------------------------------------------- */
	RunTemplatePour runOpenAccount();

	RunTemplatePour runChangeMeter();
}

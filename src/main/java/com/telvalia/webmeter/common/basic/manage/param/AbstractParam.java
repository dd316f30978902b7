/*
 * Empty base type shared by parameter objects that AbstractParamBuilder inspects reflectively.
 */
package com.telvalia.webmeter.common.basic.manage.param;

public abstract class AbstractParam {

}

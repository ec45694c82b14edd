// Stand-in for the platform's base plug-in of a mobile page.
package kd.bos.form.plugin;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
}

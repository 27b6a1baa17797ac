/* Stand-in for the Appmart in-app billing plugin (no registry serves it): sapp only names the type. */
package jp.app_mart;

public class AppmartPlugin {
}

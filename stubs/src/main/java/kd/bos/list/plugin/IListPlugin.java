// Stand-in for the platform's list plug-in interface: the list page's own events, each a no-op by default.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.IFormPlugin;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.EnableCustomSumEvent;

public interface IListPlugin extends IFormPlugin {
    default void setFilter(SetFilterEvent e) {
    }

    default void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
    }

    default void setEnableCustomSum(EnableCustomSumEvent e) {
    }

    default void packageData(PackageDataEvent e) {
    }

    default void billListHyperLinkClick(HyperLinkClickArgs e) {
    }

    default void filterContainerInit(FilterContainerInitArgs e) {
    }

    default void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
    }
}

// Stand-in for the host's licensing (UPM PluginLicenseManager): no licence is installed, always.
package standin;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class NoLicensePluginLicenseManager implements PluginLicenseManager {

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}

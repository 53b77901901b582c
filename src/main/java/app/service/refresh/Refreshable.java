/*
 * Service2 subtype with a single refresh call, implemented by NamedGroupService.
 */
package app.service.refresh;

import app.service.Service2;

public interface Refreshable extends Service2 {
    void refresh();
}

/*
 * Groups warnings into four lists: device, system, transaction and importance.
 */
package mobile.techglobal.trackpro.models;

import java.util.List;

public class AlarmSummary {
    public List<Warning> device;
    public List<Warning> system;
    public List<Warning> transaction;
    public List<Warning> importance;
}

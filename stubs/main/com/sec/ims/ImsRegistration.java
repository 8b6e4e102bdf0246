/*
 * Stand-in for an IMS registration: built from the registered profile (services of its enabled
 * networks, its IMPU list, IMPI, domain and first P-CSCF).
 */
package com.sec.ims;

import com.sec.ims.settings.ImsProfile;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ImsRegistration {
    private final ImsProfile mProfile;
    private final Set<String> mServices = new LinkedHashSet<>();

    ImsRegistration(ImsProfile profile) {
        mProfile = profile;
        for (Set<String> services : profile.getAllServiceSet().values()) {
            mServices.addAll(services);
        }
    }

    public ImsProfile getImsProfile() {
        return mProfile;
    }

    public Set<String> getServices() {
        return new LinkedHashSet<>(mServices);
    }

    public List<String> getImpuList() {
        return new ArrayList<>(mProfile.getImpuList());
    }

    public String getPreferredImpu() {
        List<String> impu = mProfile.getImpuList();
        return impu.isEmpty() ? "" : impu.get(0);
    }

    public String getImpi() {
        return mProfile.getImpi() == null ? "" : mProfile.getImpi();
    }

    public String getDomain() {
        return mProfile.getDomain();
    }

    public String getPcscf() {
        List<String> pcscf = mProfile.getPcscfList();
        return pcscf.isEmpty() ? "" : pcscf.get(0);
    }
}

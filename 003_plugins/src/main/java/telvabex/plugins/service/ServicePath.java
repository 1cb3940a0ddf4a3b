package telvabex.plugins.service;

/**
 * A media store's service path, "<type>://account/container/folder", split into its parts. The
 * no-argument form has every part null and stands for "no service path".
 */
public class ServicePath {
    public String serviceType = null;
    public String path = null;
    public String accountIdentifier = null;
    public String containerName = null;
    public String folderPath = null;

    public ServicePath() {
    }

    // For example "Tape://acct/vault1/projects/a" gives account "acct", container "vault1"
    // and folder "projects/a". Missing or empty parts stay null.
    public ServicePath(String serviceType, String path) {
        this.serviceType = serviceType;
        this.path = path;
        String rest = path.substring(path.indexOf("://") + 3);
        String[] parts = rest.split("/", 3);
        accountIdentifier = (parts.length > 0 && !parts[0].isEmpty()) ? parts[0] : null;
        containerName = (parts.length > 1 && !parts[1].isEmpty()) ? parts[1] : null;
        folderPath = (parts.length > 2 && !parts[2].isEmpty()) ? parts[2] : null;
    }

    @Override
    public String toString() {
        return "ServicePath[type=" + serviceType + ", account=" + accountIdentifier + ", container=" + containerName
                + ", folder=" + folderPath + "]";
    }
}

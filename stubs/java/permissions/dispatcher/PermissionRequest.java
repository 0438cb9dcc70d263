// Stands in for PermissionsDispatcher's PermissionRequest (permissions.dispatcher), which no registry serves.
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();

    void cancel();
}

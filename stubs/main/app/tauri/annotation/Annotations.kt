// Stand-in for the Tauri host's plugin annotations (app.tauri.annotation): the Tauri host is not
// served by any registry, so only what BelneNexCorePlugin uses is here.
package app.tauri.annotation

/** Lists the runtime permissions the plugin may request, grouped under an alias. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class TauriPlugin(val permissions: Array<Permission> = [])

@Retention(AnnotationRetention.RUNTIME)
annotation class Permission(val alias: String, val strings: Array<String>)

/** Marks a method the web UI calls by name. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Command

/** Marks a method that receives the result of an activity started by startActivityForResult. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ActivityCallback

/** Marks a method called once the permissions of requestPermissionForAlias have been answered. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PermissionCallback

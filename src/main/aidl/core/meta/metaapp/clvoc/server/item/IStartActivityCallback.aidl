package core.meta.metaapp.clvoc.server.item;

/**
 * Handed through an activity start to the virtual activity stack; no call of it is known.
 */
interface IStartActivityCallback {
}

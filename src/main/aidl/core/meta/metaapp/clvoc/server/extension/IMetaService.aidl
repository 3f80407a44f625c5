package core.meta.metaapp.clvoc.server.extension;

/**
 * The core's own service; no call of it is known.
 */
interface IMetaService {
}

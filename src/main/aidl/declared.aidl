parcelable core.meta.metaapp.common.serialize.item.Result;
interface core.meta.metaapp.common.progress.IProgressListener;

// Stand-in for the vendor ad code that the host reaches by name through CoreBridge: it shows no ad.
package core.meta.metaapp.ads;

public class Kkbb {
}

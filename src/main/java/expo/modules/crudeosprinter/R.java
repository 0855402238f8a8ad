package expo.modules.crudeosprinter;

public final class R {
    private R() {}
}

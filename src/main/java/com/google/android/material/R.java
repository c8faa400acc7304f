package com.google.android.material;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}
  }

  public static final class animator {
    public static final int a = 2130837505;

    public static final int b = 2130837506;

    public static final int c = 2130837512;

    public static final int d = 2130837513;

    private animator() {}
  }

  public static final class attr {
    public static final int a = 2130968643;

    public static final int b = 2130968717;

    public static final int c = 2130968719;

    public static final int d = 2130968873;

    public static final int e = 2130968941;

    public static final int f = 2130968942;

    public static final int g = 2130968943;

    public static final int h = 2130968944;

    private attr() {}
  }

  public static final class bool {
    private bool() {}
  }

  public static final class color {
    public static final int a = 2131099704;

    private color() {}
  }

  public static final class dimen {
    public static final int a = 2131165283;

    public static final int b = 2131165287;

    public static final int c = 2131165291;

    public static final int d = 2131165292;

    public static final int e = 2131165297;

    public static final int f = 2131165302;

    public static final int g = 2131165310;

    public static final int h = 2131165311;

    private dimen() {}
  }

  public static final class drawable {
    public static final int a = 2131230812;

    public static final int b = 2131230836;

    private drawable() {}
  }

  public static final class id {
    public static final int a = 2131296389;

    public static final int b = 2131296396;

    public static final int c = 2131296398;

    public static final int d = 2131296399;

    public static final int e = 2131296487;

    public static final int f = 2131296498;

    public static final int g = 2131296537;

    public static final int h = 2131296538;

    public static final int i = 2131296629;

    public static final int j = 2131296630;

    public static final int k = 2131296631;

    public static final int l = 2131296704;

    public static final int m = 2131296713;

    public static final int n = 2131296724;

    private id() {}
  }

  public static final class integer {
    public static final int a = 2131361794;

    private integer() {}
  }

  public static final class interpolator {
    private interpolator() {}
  }

  public static final class layout {
    public static final int a = 2131492919;

    public static final int b = 2131492920;

    public static final int c = 2131492923;

    public static final int d = 2131492924;

    public static final int e = 2131492931;

    public static final int f = 2131492932;

    private layout() {}
  }

  public static final class string {
    public static final int a = 2131689600;

    public static final int b = 2131689601;

    private string() {}
  }

  public static final class style {
    public static final int a = 2131755244;

    public static final int b = 2131755348;

    public static final int c = 2131755480;

    private style() {}
  }

  public static final class styleable {
    public static final int A = 8;

    public static final int B = 9;

    public static final int C = 10;

    public static final int D = 11;

    public static final int E = 12;

    public static final int F = 13;

    public static final int G = 14;

    public static final int H = 15;

    public static final int[] I = new int[] {2130968636};

    public static final int J = 0;

    public static final int[] K = new int[] {16843039, 2130968761, 2130968875};

    public static final int L = 0;

    public static final int M = 1;

    public static final int N = 2;

    public static final int[] O = new int[] {
      16842901,
      16842902,
      16842903,
      16842904,
      16842906,
      16842907,
      16843105,
      16843106,
      16843107,
      16843108,
      16843692,
      2130968789,
      2130968986
    };

    public static final int P = 0;

    public static final int Q = 1;

    public static final int R = 2;

    public static final int S = 3;

    public static final int T = 4;

    public static final int U = 5;

    public static final int V = 6;

    public static final int W = 7;

    public static final int X = 8;

    public static final int Y = 9;

    public static final int Z = 10;

    public static final int[] a = new int[] {2130968855, 2130968856};

    public static final int a0 = 11;

    public static final int b = 0;

    public static final int b0 = 12;

    public static final int c = 1;

    public static final int[] c0 = new int[] {16842804, 2130968762, 2130968763};

    public static final int[] d = new int[] {2130968634, 2130968635, 2130968637, 2130968638};

    public static final int d0 = 0;

    public static final int e = 0;

    public static final int e0 = 1;

    public static final int f = 1;

    public static final int f0 = 2;

    public static final int g = 2;

    public static final int h = 3;

    public static final int[] i = new int[] {2130968850, 2130968851};

    public static final int j = 0;

    public static final int k = 1;

    public static final int[] l = new int[] {2130968633};

    public static final int m = 0;

    public static final int[] n = new int[] {16843017, 16843264, 2130968799};

    public static final int o = 0;

    public static final int p = 1;

    public static final int q = 2;

    public static final int[] r = new int[] {
      16843191,
      16843192,
      16843193,
      16843194,
      2130968630,
      2130968631,
      2130968737,
      2130968816,
      2130968818,
      2130968819,
      2130968820,
      2130968822,
      2130968823,
      2130968913,
      2130968947,
      2130968948
    };

    public static final int s = 0;

    public static final int t = 1;

    public static final int u = 2;

    public static final int v = 3;

    public static final int w = 4;

    public static final int x = 5;

    public static final int y = 6;

    public static final int z = 7;

    private styleable() {}
  }
}

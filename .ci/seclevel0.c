/* For the NLA server of the tests (FreeRDP's shadow server): every OpenSSL security level it sets
   becomes 0, so that it accepts TLS 1.0 and 1.1, the newest versions the client's own TLS stack
   speaks. .ci/run builds it and loads it with LD_PRELOAD. */
#define _GNU_SOURCE
#include <dlfcn.h>

typedef struct ssl_ctx_st SSL_CTX;

void SSL_CTX_set_security_level(SSL_CTX *ctx, int level) {
  void (*set)(SSL_CTX *, int) = (void (*)(SSL_CTX *, int)) dlsym(RTLD_NEXT, "SSL_CTX_set_security_level");
  set(ctx, 0);
}

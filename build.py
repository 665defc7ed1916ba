#!/usr/bin/env python3
"""Builds PassMaker: installs the stand-ins of stubs/, then builds target/PassMaker.jar and runs
the tests.

    python3 build.py                              # build and test
    python3 build.py --cloudflare-url URL         # the same, with URL as the default cloudflare.url
"""
import argparse
import os
import subprocess
import sys


def main():
    parser = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    parser.add_argument("--cloudflare-url", default="",
                        help="the sign-up site's address, written into the jar's default config.yml")
    args = parser.parse_args()
    os.chdir(os.path.dirname(os.path.abspath(__file__)))
    subprocess.run(["mvn", "-B", "-q", "-f", "stubs/pom.xml", "install"], check=True)
    subprocess.run(["mvn", "-B", "package", "-Dcloudflare.url=" + args.cloudflare_url.strip()], check=True)
    print("Built target/PassMaker.jar" + (" for " + args.cloudflare_url if args.cloudflare_url else ""))


if __name__ == "__main__":
    try:
        main()
    except subprocess.CalledProcessError as e:
        sys.exit(e.returncode)
